/*
 * Account states; PappAccountState starts at RUNNING and tests for SERVICE_ERROR and
 * CONNECTION_ERROR.
 */
package de.valvitec.papp.api.model;

public enum PappAccountStateType {
    DISABLED, RUNNING, SERVICE_ERROR, CONNECTION_ERROR
}
