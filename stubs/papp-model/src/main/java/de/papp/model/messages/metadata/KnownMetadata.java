/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages.metadata;

/**
 * TYPE holds the content's class, TRANSACTION_CODE a UUID.
 */
public enum KnownMetadata {
    TYPE, TRANSACTION_CODE
}
