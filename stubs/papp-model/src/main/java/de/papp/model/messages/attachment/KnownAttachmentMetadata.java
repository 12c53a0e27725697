/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages.attachment;

public enum KnownAttachmentMetadata {
    FILE_NAME
}
