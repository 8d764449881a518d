/* Stand-in for the IDE platform: a detected board. */
package com.pelnelio.ss.platform.api.content.board.core;

public interface IBoardDescriptor {

	String getId();
}
