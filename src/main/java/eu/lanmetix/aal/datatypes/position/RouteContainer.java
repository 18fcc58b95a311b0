/*
 * Mutable IRoute implementation that holds its id, origin, title, stops and segments in fields set
 * by the constructor or by setters. The lists are stored and returned as the same references, so
 * changes made through a returned list show up in the container.
 */
package eu.lanmetix.aal.datatypes.position;

import java.util.List;

public class RouteContainer implements IRoute {

	private long mRouteId;
	private StandardPosition mOrigin;
	private String mRouteTitle;
	private List<Stop> mStops;
	private List<Segment> mSegments;
	
	/**
	 * No argument is checked; each getter returns exactly what was passed in, including null.
	 */
	public RouteContainer(long routeId, StandardPosition origin, String routeTitle, List<Stop> stops, List<Segment> segments) {
		mRouteId = routeId;
		mOrigin = origin;
		mRouteTitle = routeTitle;
		mStops = stops;
		mSegments = segments;
	}

	@Override
	public long getRouteId() {
		return mRouteId;
	}
	
	public void setRouteId(long routeId) {
		mRouteId = routeId;
	}

	@Override
	public StandardPosition getOrigin() {
		return mOrigin;
	}
	
	public void setOrigin(StandardPosition origin) {
		mOrigin = origin;
	}

	@Override
	public String getTitle() {
		return mRouteTitle;
	}
	
	public void setTitle(String routeTitle) {
		mRouteTitle = routeTitle;
	}

	@Override
	public List<Stop> getStops() {
		return mStops;
	}
	
	public void setStops(List<Stop> stops) {
		mStops = stops;
	}

	@Override
	public List<Segment> getSegments() {
		return mSegments;
	}
	
	public void setSegments(List<Segment> segments) {
		mSegments = segments;
	}
	
	
}
