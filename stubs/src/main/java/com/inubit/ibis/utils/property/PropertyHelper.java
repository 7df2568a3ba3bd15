// Stand-in for the host's PropertyHelper: undoes how the stand-in password manager keeps its
// passwords (Base64 of the UTF-8 text).
package com.inubit.ibis.utils.property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PropertyHelper {

    private PropertyHelper() {
    }

    public static String decipherPassword(String cipheredPassword) {
        return new String(Base64.getDecoder().decode(cipheredPassword.trim()), StandardCharsets.UTF_8);
    }
}
