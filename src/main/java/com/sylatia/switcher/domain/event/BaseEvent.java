/*
 * Empty parent type shared by the color, color mode and power events.
 */
package com.sylatia.switcher.domain.event;

public class BaseEvent {
}
