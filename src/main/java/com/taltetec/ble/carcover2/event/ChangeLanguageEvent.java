/*
 * Event object carrying a language string in a public field.
 */
package com.taltetec.ble.carcover2.event;

public class ChangeLanguageEvent {

    public ChangeLanguageEvent(String language) {
        this.language = language;
    }

    public String language;
}
