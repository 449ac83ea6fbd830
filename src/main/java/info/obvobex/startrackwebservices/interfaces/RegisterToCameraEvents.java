/*
 * Lets ClientToRegister callbacks be added to and removed from a camera event source.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface RegisterToCameraEvents {
	void register(ClientToRegister client);

	void unregister(ClientToRegister client);
}
