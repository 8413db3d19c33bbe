package com.alvoria.phone.model;

/**
 * An entry of the country calling-code list. The adapter does not bind any of its values yet.
 */
public class CountryPhoneCode {
}
