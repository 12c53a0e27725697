/*
 * Produces a temporary File; the result is annotated as never null.
 */
package de.valvitec.papp.api.stores;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface TmpFileFactory {
    @NotNull
    File createTmpFile();
}
