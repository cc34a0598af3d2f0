/*
 * Holds a permission request's outcome as two parallel arrays, names and grants, index for index,
 * stored and returned as given without copying.
 */
package com.htc.vr.permission.client;

public class GrantedResult {

    private String[] mRequestPermissions = null;
    private boolean[] mGrantResults = null;

    public GrantedResult(String[] requestPermissions, boolean[] grantResults) {
        mRequestPermissions = requestPermissions;
        mGrantResults = grantResults;
    }

    public String[] getRequestPermissions() {
        return mRequestPermissions;
    }

    public boolean[] getGrantResults() {
        return mGrantResults;
    }
}
