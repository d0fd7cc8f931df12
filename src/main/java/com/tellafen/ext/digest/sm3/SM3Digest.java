/*
 * SM3 message digest that runs the inherited digest logic on an SM3Engine and keeps its own
 * reference to that engine. Cloning builds a new digest around a new SM3Engine constructed from
 * the current one, so the two digests never share an engine object.
 */
package com.tellafen.ext.digest.sm3;

import org2.bouncycastle.jce.provider.JDKMessageDigest;

public class SM3Digest extends JDKMessageDigest implements Cloneable {
	private final SM3Engine engine;

	public SM3Digest() {
		this(new SM3Engine());
	}

	private SM3Digest(SM3Engine engine) {
		super(engine);
		this.engine = engine;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new SM3Digest(new SM3Engine(engine));
	}
}
