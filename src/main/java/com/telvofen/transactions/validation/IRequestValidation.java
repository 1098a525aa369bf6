/*
 * Callback contract that delivers a request's validation outcome as a ValidationResult.
 */
package com.telvofen.transactions.validation;

public interface IRequestValidation {
    void onValidatingRequest(ValidationResult result);
}
