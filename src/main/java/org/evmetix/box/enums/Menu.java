/*
 * Enumerates menu kinds; Adult is the only value defined.
 */
package org.evmetix.box.enums;

public enum Menu {
    Adult
}
