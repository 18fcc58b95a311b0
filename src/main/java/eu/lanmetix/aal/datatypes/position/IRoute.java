/*
 * A route as a read-only view: id, origin position, title, stops and segments.
 */
package eu.lanmetix.aal.datatypes.position;

import java.util.List;

public interface IRoute {

	public long getRouteId();

	public StandardPosition getOrigin();

	public String getTitle();
	
	/**
	 * @return the stops
	 */
	public List<Stop> getStops();

	public List<Segment> getSegments();
}
