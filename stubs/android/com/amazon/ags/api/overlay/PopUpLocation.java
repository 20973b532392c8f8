// Stand-in for Amazon GameCircle's PopUpLocation (com.amazon.ags.api.overlay): where GameCircle's pop-ups show.
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
	TOP_CENTER
}
