/*
 * Unwraps exception chains to find a cause of a given type, and uses that search to raise any
 * throwable as a PappException, reusing one already in the chain.
 */
package de.valvitec.papp.server.util;

import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class PappUtil {

    @NotNull
    public static PappException convertToPappException(@NotNull Throwable t) {
        PappException pappException = findCause(t, PappException.class).orElse(null);

        if (pappException != null) {
            // Despite the return type, this method never returns: it throws the first
            // PappException in t's cause chain, or else a new UNKNOWN one wrapping t.
            throw pappException;
        } else {
            throw new PappException(PappExceptionType.UNKNOWN, t);
        }
    }

    @NotNull
    public static <T> Optional<T> findCause(@NotNull Throwable e, @NotNull Class<T> causeType) {
        // Walks the chain one link per pass: the two reflective wrappers are opened through their
        // own accessors, others through getCause; the walk ends empty at a null link or a link
        // pointing to itself.
        while (!causeType.isAssignableFrom(e.getClass())) {
            if (e instanceof UndeclaredThrowableException) {
                Throwable undeclaredThrowable = ((UndeclaredThrowableException) e).getUndeclaredThrowable();
                //min. infinite recursion
                if (e == undeclaredThrowable) {
                    return Optional.empty();
                }
                if (undeclaredThrowable == null) {
                    return Optional.empty();
                }
                e = undeclaredThrowable;
            } else if (e instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) e).getTargetException();
                //min. infinite recursion
                if (e == targetException) {
                    return Optional.empty();
                }
                if (targetException == null) {
                    return Optional.empty();
                }
                e = targetException;
            } else {
                if (e == e.getCause()) {
                    return Optional.empty();
                }
                if (e.getCause() == null) {
                    return Optional.empty();
                }
                e = e.getCause();
            }
        }

        // The unchecked cast holds because the loop only exits here once causeType accepts e's
        // class.
        return Optional.of((T) e);
    }

}
