/*
 * Reads a version number from token f3 and a start-time string from token f6 into a new
 * VersionInterval.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.VersionStartTimeDeclaration;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionInterval;

public class VersionIntervalRestructure
{
	public static VersionInterval restructure(VersionStartTimeDeclaration n)
	{
	    int	version = Integer.parseInt(n.f3.tokenImage);
			String startTime = n.f6.tokenImage;
	    return new VersionInterval(version, startTime);
	}
}
