/*
 * An IOException subtype whose three constructors pass no message, a message, or a message and
 * cause straight to IOException.
 */
package com.selrinia.cm.device;

import java.io.IOException;

public class DeviceIOException extends IOException {

    public DeviceIOException() {
    }

    public DeviceIOException(String detailMessage) {
        super(detailMessage);
    }

    public DeviceIOException(String message, Throwable cause) {
        super(message, cause);
    }

}
