/*
 * Base SAX handler that collects the errors found while parsing a response, so callers can read
 * them after parsing. Errors are added either from a source module, code and message, or as
 * ready-made EfaError objects. getErrors hands back the live list itself.
 */
package com.ixvatro.efa.http;

import com.ixvatro.efa.content.EfaError;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public abstract class EfaResponseHandler extends DefaultHandler 
{	
	private ArrayList<EfaError> errors = new ArrayList<EfaError>();
	
	public ArrayList<EfaError> getErrors()
	{
		return errors;
	}
	
	public void addError(String module, int errorCode, String errorMessage)
	{
		EfaError error = new EfaError();
		error.setCode(errorCode);
		error.setMessage(errorMessage);
		error.setSourceModule(module);
		errors.add(error);
	}
	
	public void addError(EfaError error)
	{
		errors.add(error);
	}
}
