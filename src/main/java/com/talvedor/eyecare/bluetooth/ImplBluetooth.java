/*
 * Declares an interface with no members, so implementing it adds nothing.
 */
package com.talvedor.eyecare.bluetooth;

public interface ImplBluetooth {
}
