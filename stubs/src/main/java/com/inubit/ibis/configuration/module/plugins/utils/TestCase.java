// Stand-in for the workbench's TestCase: the connection test a wizard page offers.
package com.inubit.ibis.configuration.module.plugins.utils;

import java.awt.Component;

public abstract class TestCase {

    protected TestCase(Component page) {
    }

    public abstract void runTest() throws Exception;
}
