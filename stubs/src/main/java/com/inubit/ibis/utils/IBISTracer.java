// Stand-in for the host's IBISTracer: the host's trace log, written here through slf4j.
package com.inubit.ibis.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBISTracer {

    private final Logger logger;

    private IBISTracer(Logger logger) {
        this.logger = logger;
    }

    public static IBISTracer getTracer(Class<?> owner) {
        return new IBISTracer(LoggerFactory.getLogger(owner));
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void error(String message, Throwable cause) {
        logger.error(message, cause);
    }
}
