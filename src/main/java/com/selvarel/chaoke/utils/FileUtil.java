package com.selvarel.chaoke.utils;

/**
 * Type of an unused field of BluetoothLeManyService; it has no members.
 */
public class FileUtil {
}
