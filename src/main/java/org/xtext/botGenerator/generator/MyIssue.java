/*
 * Wraps an Xtext validation Issue with a message that can be replaced later, while severity is
 * always read from the wrapped issue.
 */
package org.xtext.botGenerator.generator;

import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

/**
 * A validation issue whose message can be rewritten, e.g. when several issues are grouped into one.
 */
public class MyIssue {

	private final Issue issue;
	private String message;

	public MyIssue(Issue issue) {
		this.issue = issue;
		// Copied once here; later changes go only through setMessage.
		this.message = issue.getMessage();
	}

	public Issue getIssue() {
		return issue;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Severity getSeverity() {
		return issue.getSeverity();
	}
}
