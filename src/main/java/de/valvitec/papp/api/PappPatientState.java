/*
 * Coupling handshake states: the first flow's request, accept, decline and coupled steps, three
 * numbered COUPLING_V2 steps, and WRONG_CERT.
 */
package de.valvitec.papp.api;

public enum PappPatientState {
	PATIENT_REQUESTED_COUPLING,
	IDNE_ACCEPTED_COUPLING, IDNE_DECLINED_COUPLING,
	PATIENT_DECLINED_COUPLING, COUPLED,
	COUPLING_V2_STATE1_PATIENT_REQUEST,
	COUPLING_V2_STATE2_IDNE_ACCEPTED_REQUEST,
	COUPLING_V2_STATE3_PATIENT_SENDS_A,
	WRONG_CERT
}
