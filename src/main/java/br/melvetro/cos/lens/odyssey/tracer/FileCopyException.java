/*
 * An IOException subtype that carries only a message and is visible within its package.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import java.io.IOException;

class FileCopyException extends IOException 
{
	public FileCopyException(String msg)
	{
		super(msg);
	}
}
