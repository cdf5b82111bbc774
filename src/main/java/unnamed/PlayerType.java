/*
 * Kinds of player; STREAM is the only constant.
 */
package unnamed;

public enum PlayerType {
	STREAM
}
