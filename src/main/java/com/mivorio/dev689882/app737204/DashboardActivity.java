/*
 * Fixes MivorioActivity's navigation hooks for the top screen: both flags are false, so the Up
 * arrow stays hidden. The parent list is empty, and analytics receives the type Dashboard.
 */
package com.mivorio.dev689882.app737204;

/**
 * Base of the home screen: the top of the app, so it has no parent and no Up.
 */
public abstract class DashboardActivity extends MivorioActivity {
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
