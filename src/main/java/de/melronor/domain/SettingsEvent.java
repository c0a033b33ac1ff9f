package de.melronor.domain;

import org.springframework.context.ApplicationEvent;

public class SettingsEvent extends ApplicationEvent {

    /**
     * Create a new ApplicationEvent.
     *
     * @param source the object on which the event initially occurred or with
     *               which the event is associated (never {@code null})
     */
    public SettingsEvent(Object source) {
        super(source);
    }
}
