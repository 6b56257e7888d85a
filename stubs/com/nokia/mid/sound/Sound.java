// Stand-in for Nokia's UI API (served by no registry): a bare type that SoundListener names.
package com.nokia.mid.sound;

/**
 * Has no play methods, unlike Nokia's Sound class.
 */
public class Sound {
}
