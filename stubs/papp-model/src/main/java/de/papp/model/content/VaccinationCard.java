/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

/**
 * Marks a message whose body is a vaccination card as plain UTF-8 text.
 */
public final class VaccinationCard {
    private VaccinationCard() {}
}
