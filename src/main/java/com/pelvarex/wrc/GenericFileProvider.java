/*
 * Registers a FileProvider subclass that adds no behaviour of its own.
 */
package com.pelvarex.wrc;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
