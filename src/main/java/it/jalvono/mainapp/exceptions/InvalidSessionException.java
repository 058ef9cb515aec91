/*
 * Checked exception with no message or cause, marking an invalid session.
 */
package it.jalvono.mainapp.exceptions;

public class InvalidSessionException extends Exception {

    public InvalidSessionException() {
        super();
    }

}
