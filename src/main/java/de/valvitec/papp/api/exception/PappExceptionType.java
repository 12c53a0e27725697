/*
 * Catalogue of error kinds, each pairing a numeric code with a user-facing message that
 * PappException uses as its default text. Codes run consecutively from 100000 for NoConnection to
 * 100022 for DecryptionFailed, one per constant in declaration order.
 */
package de.valvitec.papp.api.exception;

import org.jetbrains.annotations.NotNull;

public enum PappExceptionType {
	NoConnection(100000, "Keine Verbindung zum Papp-Server. Versuchen Sie es sp\u00c3\u00a4ter erneut."),
	BadConfiguration(100001, "Die Papp-Konfiguration an Ihrem Server ist inkorrekt. Bitte kontaktieren Sie den Support."),
	BadCredentials(100002, "Eine Verbindung zu Papp ist nicht m\u00c3\u00b6glich, da die Zugangsdaten nicht korrekt sind."),
	UnknownError(100003, "Ein unbekannter Fehler ist im Modul Papp aufgetreten."),
	UserExists(100004, "Der angegebene Nutzer existiert bereits."),
	NoPublicKey(100005, "Es wurde kein \u00c3\u00b6ffentlicher Schl\u00c3\u00bcssel hinterlegt!"),
	Forbidden(100006, "Zugriff verweigert!"),
	EncryptionFailed(100007, "Ihre Nachricht konnte nicht verschickt werden, da die Verschl\u00c3\u00bcsselung der Nachricht fehlgeschlagen ist."),
	/**
	 * This message and UnknownSupplier's contain a %s placeholder; getMessage returns it
	 * unformatted, so a caller wanting the order or supplier filled in must run String.format on
	 * it and pass the result as the exception message.
	 */
	UnknownOrder(100008, "Die Bestellung %s ist nicht im System hinterlegt."),
	UnknownSupplier(100009, "Der Lieferant %s ist nicht im System hinterlegt."),
	NoApoVacOrder(100010, "Die Bestellung wurde nicht \u00c3\u00bcber ApoVac ausgel\u00c3\u00b6st."),
	IO(100011, "Ein unbekannter IO-Fehler ist aufgetreten."),
	UNKNOWN(100012, "Ein unbekannter Fehler ist aufgetreten."),
	PAPP_CERTIFICATE_HAS_CHANGED(100013, "Das Nutzerzertifikat hat sich unerwartet ge\u00c3\u00a4ndert. Bitte koppeln Sie sich neu."),
	NONCE_FAILED(100014, "Nachricht wurde verworfen, da die Nonce schon einmal verwendet wurde."),
	INVALID_EXPIRATION_DATE(100015, "Nachricht wurde verworfen, da der Verfallsdatum weiter als einen Monat in der Zukunft liegt."),
	COUPLING_ERROR(100016, "Bei der Kopplung ist ein Fehler aufgetreten"),
	USER_NOT_COUPLED(100017, "Der Nutzer ist nicht gekoppelt"),
	JAXB_ERROR(100018, "Fehler bei der Konvertierung des XMLs"),
	PAPP_CERTIFICATE_INVALID(100019, "Der \u00c3\u00b6ffentliche Zertifikat konnte nicht verarbeitet werden."),
    SERVICES_ALREADY_RUNNING(100020, "Ein Service f\u00c3\u00bcr diesen Nutzer existiert bereits."),
    ATTACHMENT_NOT_FOUND(100021, "Es wurde kein Attachment mit dieser Id gefunden."),
	DecryptionFailed(100022, "Die Entschl\u00c3\u00bcsslung ist fehlgeschlagen."),
	/**
	 * The lone semicolon ends the constant list, letting the last constant keep its trailing comma
	 * so further constants can be appended without editing the line above.
	 */
	;

	private final int errorCode;
	private final String message;

	PappExceptionType(int errorCode, @NotNull String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Returns the constant name such as NoConnection, which differs from the human-readable text
	 * of getMessage.
	 */
	@NotNull
	public String getName() {
		return name();
	}

	public String getMessage() {
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
