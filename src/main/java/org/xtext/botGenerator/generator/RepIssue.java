/*
 * Counts how many occurrences of one problem a MyIssue stands for, starting at the given rep and
 * rising by one per addOne.
 */
package org.xtext.botGenerator.generator;

import org.eclipse.xtext.validation.Issue;

/**
 * An issue that stands for rep occurrences of the same problem.
 */
public class RepIssue extends MyIssue {

	private int rep;

	public RepIssue(int rep, Issue issue) {
		super(issue);
		this.rep = rep;
	}

	public void addOne() {
		rep++;
	}

	public int getRep() {
		return rep;
	}
}
