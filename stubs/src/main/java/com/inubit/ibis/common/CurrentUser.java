// Stand-in for the workbench's logged-in user: the system user here.
package com.inubit.ibis.common;

public final class CurrentUser {

    private CurrentUser() {
    }

    public static String getName() {
        return System.getProperty("user.name");
    }
}
