// Stand-in for the workbench's SSLKeyStoreFileFilter: folders and key-store files.
package com.inubit.ibis.configuration.ui.filechooser;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class SSLKeyStoreFileFilter extends FileFilter {

    private static final List<String> EXTENSIONS = List.of(".p12", ".pfx", ".jks", ".keystore");

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isDirectory() || EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    @Override
    public String getDescription() {
        return "Key stores (*.p12, *.pfx, *.jks, *.keystore)";
    }
}
