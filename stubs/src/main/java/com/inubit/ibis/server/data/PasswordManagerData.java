// Stand-in for the host's PasswordManagerData: one entry of the server's password manager, with
// its password kept enciphered.
package com.inubit.ibis.server.data;

public class PasswordManagerData {

    private final String password;

    public PasswordManagerData(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
