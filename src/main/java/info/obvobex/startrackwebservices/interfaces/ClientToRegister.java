/*
 * Callback receiving a camera position together with the Maps instance that reported it.
 */
package info.obvobex.startrackwebservices.interfaces;

import com.google.android.gms.maps.model.CameraPosition;

import info.obvobex.mapskit.factory.Maps;

public interface ClientToRegister {
	void cameraEvent(Maps sender, CameraPosition position);
}
