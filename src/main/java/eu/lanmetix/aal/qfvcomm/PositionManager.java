/*
 * Parses route container bytes into an IRoute and builds outgoing position blocks through
 * MoBlockFactory. parseRouteContainer skips two leading bytes, reads a version byte and hands one
 * little-endian ByteBuffer to the version 0 or version 1 parser. Each parser reads its fields in a
 * fixed order, so every helper depends on the position left by the previous one. Via points are
 * either plain 6-byte positions or delta-coded, where each point is the previous computed point
 * plus a delta. Any failure is reported as a ProtocolParseException.
 */
package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.datatypes.position.IRoute;
import eu.lanmetix.aal.datatypes.position.RouteContainer;
import eu.lanmetix.aal.datatypes.position.Segment;
import eu.lanmetix.aal.datatypes.position.StandardPosition;
import eu.lanmetix.aal.datatypes.position.Stop;
import eu.lanmetix.aal.datatypes.position.ViaPoint;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mo.MoBlockFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class PositionManager implements IPositionManager {
	private static final String START_POSITION_DESCRIPTION = "StartPosition";

	@Override
	public IRoute parseRouteContainer(byte[] sourceData) throws ProtocolParseException {
		// Low-level failures, such as a BufferUnderflowException from short input or the
		// NullPointerException ByteBuffer.wrap throws on null, are wrapped into
		// ProtocolParseException. ProtocolParseExceptions raised by the parsers are rethrown
		// unchanged.
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(sourceData).order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.getShort(); //Leading two bytes, bypassing
			// The mask reads the version as unsigned, so 0xFF gives 255 and hits the default
			// branch instead of -1.
			int routeVersion = 0xFF & byteBuffer.get();
			switch(routeVersion) {
				case 0 :
					return parseRouteVersion0(byteBuffer);
				case 1 :
					return parseRouteVersion1(byteBuffer);
				default : 
					throw new ProtocolParseException("Unsupported route version: " + routeVersion);
			}
		} catch(Exception e) {
			if(e instanceof ProtocolParseException) {
				throw (ProtocolParseException) e;
			}
			throw new ProtocolParseException("Unexpected error parsing route", e);
		}
	}
	
	/**
	 * Version 0 layout: a 4-byte route id, 6-byte start and destination positions, two
	 * zero-terminated strings and a control byte. Via points then run to the end of the buffer.
	 * The trip time string is read only to move past it.
	 */
	private IRoute parseRouteVersion0(ByteBuffer byteBuffer) throws Exception {
		long returnRouteId = getRouteId(byteBuffer);
		StandardPosition returnStartPosition = getPosition(byteBuffer);
		StandardPosition returnDestinationPosition = getPosition(byteBuffer);
		String totalDistance = getString(byteBuffer);
		String totalTripTime = getString(byteBuffer); //No actual usage atm;
		
		byte viaDirectionByte = byteBuffer.get();
		// Example: 0x25 gives format 2. Sign extension of a byte like 0xA0 is removed by the 0x0F
		// mask, giving 10, which is then rejected.
		int viaDirectionFormat = (viaDirectionByte >> 4) & 0x0F; //Upper 4 bits/octets
		
		List<Stop> stations = getStationsVersion0(returnStartPosition, returnDestinationPosition);
		List<Segment> segments = new ArrayList<Segment>();
		
		if(viaDirectionFormat > 3) {
			throw new ProtocolParseException("Unsupported via point format: " + viaDirectionFormat);
		}
		// Format 0 means no via points, and the route keeps an empty segment list.
		if(viaDirectionFormat > 0) {
			if(byteBuffer.hasRemaining()) {
				segments = getSegmentsVersion0(byteBuffer, viaDirectionFormat, returnStartPosition, returnDestinationPosition);
			} else {
				throw new ProtocolParseException("Unexpected error parsing route: no via points found");
			}
		}
		return new RouteContainer(returnRouteId, returnStartPosition, totalDistance, stations, segments);
	}
	
	private long getRouteId(ByteBuffer byteBuffer) throws Exception {
		// Masking keeps the 32-bit id unsigned: bytes FF FF FF FF give 4294967295 rather than -1.
		return 0xFFFFFFFFL & byteBuffer.getInt();
	}
	
	private StandardPosition getPosition(ByteBuffer byteBuffer) throws Exception {
		byte[] positionBytes = new byte[6];
		byteBuffer.get(positionBytes);
		return QfvCommTools.positionFromBytes(positionBytes);
	}
	
	private String getString(ByteBuffer byteBuffer) {
		return QfvCommTools.readStringUntilByteZero(byteBuffer);
	}
	
	private List<Stop> getStationsVersion0(StandardPosition returnStartPosition, StandardPosition returnDestinationPosition) throws Exception {
		List<Stop> stations = new ArrayList<Stop>();
		stations.add(new Stop(START_POSITION_DESCRIPTION, returnStartPosition));
		stations.add(new Stop("Destination", returnDestinationPosition));
		return stations;
	}
	
	/**
	 * Version 0 always yields exactly one segment of type 2 holding every via point. Format 3
	 * decodes deltas starting from the destination instead of the start.
	 */
	private List<Segment> getSegmentsVersion0(ByteBuffer byteBuffer, int viaDirectionFormat,
			StandardPosition returnStartPosition, StandardPosition returnDestinationPosition) throws Exception {
		List<Segment> segments = new ArrayList<Segment>();
		List<ViaPoint> segmentPoints = new ArrayList<ViaPoint>();
		switch (viaDirectionFormat) {
			case 1 : 
				segmentPoints = getPlainFormatViaPointsNoDirections(byteBuffer);
				break;
			case 2 : 
				segmentPoints = getDeltaFormatViaPointsNoDirections(byteBuffer, returnStartPosition);
				break;
			case 3 : 
				segmentPoints = getDeltaReverseFormatViaPointsNoDirections(byteBuffer, returnDestinationPosition);
		}
		//Only one instance per segment in version 0
		segments.add( new Segment(
				2, segmentPoints));		
		return segments;
	}

	/**
	 * Consumes the rest of the buffer in 6-byte steps with direction 0. A remainder that is not a
	 * multiple of 6 makes the last get throw, which parseRouteContainer wraps.
	 */
	private List<ViaPoint> getPlainFormatViaPointsNoDirections(ByteBuffer byteBuffer) throws Exception {
		ViaPoint viaPoint;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		while (byteBuffer.remaining() != 0) {
			viaPoint = new ViaPoint(getPosition(byteBuffer), 0);
			viaPoints.add(viaPoint);
		}
		return viaPoints;
	}

	/**
	 * The parameter is reassigned on each pass, so the first point is start plus delta and each
	 * later point is built on the one before.
	 */
	private List<ViaPoint> getDeltaFormatViaPointsNoDirections(ByteBuffer byteBuffer, StandardPosition lastCalculatedPoint) throws Exception {
		ViaPoint viaPoint;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		while (byteBuffer.hasRemaining()) {
			lastCalculatedPoint = getDeltaPosition(byteBuffer, lastCalculatedPoint);
			viaPoint = new ViaPoint(lastCalculatedPoint, 0);
			viaPoints.add(viaPoint);
		}
		return viaPoints;
	}
	
	private StandardPosition getDeltaPosition(ByteBuffer byteBuffer, StandardPosition lastPosition) {
		// The delta length comes from the low 2 bits of its own first byte, read without consuming
		// it. The bytes passed on therefore include that descriptor byte; for example descriptor 1
		// reads 3 bytes.
		int lengthDescriptor = getDeltaPositionLengthIndicator(byteBuffer);
		byte[] deltaBytes = initDeltaPositionBytes(lengthDescriptor);
		byteBuffer.get(deltaBytes);
		return QfvCommTools.newPositionFromDelta(lastPosition, lengthDescriptor, deltaBytes);
	}
	
	private int getDeltaPositionLengthIndicator(ByteBuffer byteBuffer) {
		// mark/reset peeks one byte; any earlier mark on this buffer is replaced.
		byteBuffer.mark();
		int lengthDescriptor = (byteBuffer.get() & 0xFF) & 0x03; //Catch only 2 least significant bits;
		byteBuffer.reset();
		return lengthDescriptor;
	}
	
	private List<ViaPoint> getDeltaReverseFormatViaPointsNoDirections(ByteBuffer byteBuffer, StandardPosition lastCalculatedPoint) throws Exception {
		ViaPoint viaPoint;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		while (byteBuffer.hasRemaining()) {
			lastCalculatedPoint = getDeltaPosition(byteBuffer, lastCalculatedPoint);;
			viaPoint = new ViaPoint(lastCalculatedPoint, 0);
			// Inserting at index 0 makes the list the reverse of decoding order, so the first
			// point decoded from the destination ends up last.
			viaPoints.add(0, viaPoint);
		}
		return viaPoints;
	}

	/**
	 * Version 1 layout: route id, start position, distance string and a control byte, followed by
	 * the stop list and then the segments. There is no destination field; stops take its place.
	 */
	private IRoute parseRouteVersion1(ByteBuffer byteBuffer) throws Exception {
		long returnRouteId = getRouteId(byteBuffer);
		StandardPosition returnStartPosition = getPosition(byteBuffer);
		String totalDistance = getString(byteBuffer);
		
		byte controlFlagsByte = byteBuffer.get();
		int viaDirectionFormat = controlFlagsByte >> 4 & 0x0F; //Upper 4 bits/octets
		// Example: control byte 0x28 gives format 2 with bit 3 set, so each delta point is
		// followed by a delta direction.
		boolean directionsFollowingViaPoints = (controlFlagsByte >> 3 & 0x01) == 0x01;
		
		List<Stop> stations = getStationsVersion1(byteBuffer, returnStartPosition);
		List<Segment> segments = new ArrayList<Segment>();
		
		if(viaDirectionFormat > 2) {
			throw new ProtocolParseException("Unsupported via point format: " + viaDirectionFormat);
		}
		if(viaDirectionFormat > 0) {
			if(byteBuffer.hasRemaining()) {
				segments = getSegmentsVersion1(byteBuffer, viaDirectionFormat, directionsFollowingViaPoints, stations);
			} else {
				throw new ProtocolParseException("Unexpected error parsing route: no segments found");
			}
		}
		return new RouteContainer(returnRouteId, returnStartPosition, totalDistance, stations, segments);
		
	}
	
	/**
	 * The stop count is an unsigned byte and must be at least 1. Each stop is a 6-byte position
	 * plus a zero-terminated description. The result has stopCount + 1 entries, with the start
	 * first.
	 */
	private List<Stop> getStationsVersion1(ByteBuffer byteBuffer, StandardPosition returnStartPosition) throws Exception {
		List<Stop> stations = new ArrayList<Stop>();
		stations.add(new Stop(START_POSITION_DESCRIPTION, returnStartPosition));
		int stopCount = 0xFF & byteBuffer.get();
		if(stopCount > 0) {
			for(int i = 0; i < stopCount; i++) {
				StandardPosition position = getPosition(byteBuffer);
				String stopDescription = getString(byteBuffer);
				stations.add(new Stop(stopDescription, position));
			}
		} else {
			throw new ProtocolParseException("Unsupported number of stops: " + stopCount);
		}
		return stations;
	}
	
	private List<Segment> getSegmentsVersion1(ByteBuffer byteBuffer, int viaDirectionFormat,
			boolean directionsFollowingViaPoints, List<Stop> stations) throws Exception {
		List<Segment> segments = new ArrayList<Segment>();
		int nrSegments = 0xFF & byteBuffer.get();
		if(nrSegments > 0) {
			// Segment i must run from station i, so there must be exactly one fewer segment than
			// stations; its delta points start from that station's coordinates.
			if( nrSegments == stations.size() -1) {
				for(int i = 0; i < nrSegments; i++) {
					StandardPosition lastPosition = stations.get(i).getCoordinates();
					int elemType = 0xFF & byteBuffer.get();
					// Each segment starts with a type byte and an unsigned 16-bit via point count.
					int nrViaPoints = 0xFFFF & byteBuffer.getShort();
					List<ViaPoint> segmentPoints = new ArrayList<ViaPoint>();
					byte[] qfvBytes;
					switch (viaDirectionFormat) {
						case 1 : 
							if(directionsFollowingViaPoints) {
								// Plain points with directions take 8 bytes each, 6 for the
								// position and 2 for the direction, so 3 points read 24 bytes.
								// Copying them into their own buffer lets the read-to-end helpers
								// stop at the segment boundary.
								qfvBytes = new byte[8 * nrViaPoints];
								byteBuffer.get(qfvBytes);
								segmentPoints = getPlainFormatViaPoints(ByteBuffer.wrap(qfvBytes).order(
										ByteOrder.LITTLE_ENDIAN));
							} else {
								qfvBytes = new byte[6 * nrViaPoints];
								byteBuffer.get(qfvBytes);
								segmentPoints = getPlainFormatViaPointsNoDirections(ByteBuffer.wrap(qfvBytes).order(
										ByteOrder.LITTLE_ENDIAN));
							}
							break;
						case 2 : 
							if(directionsFollowingViaPoints) {
								// Delta points are read by count instead of to the end of the
								// buffer, because further segments follow in the same buffer.
								segmentPoints = getDeltaFormatViaPoints(byteBuffer, nrViaPoints, lastPosition);
							} else {
								segmentPoints = getDeltaFormatViaPointsNoDirections(byteBuffer, nrViaPoints, lastPosition);
							}
							break;
					}
					segments.add( new Segment(elemType, segmentPoints));
				}
			} else {
				throw new ProtocolParseException("Unsupported number of segments " + nrSegments
						+ ", for " + stations.size() + " number of stations.");
			}
		} else {
			throw new ProtocolParseException("Unsupported number of segments: " + nrSegments);
		}
		return segments;
	}

	private List<ViaPoint> getPlainFormatViaPoints(ByteBuffer byteBuffer) throws Exception {
		ViaPoint viaPoint;
		StandardPosition position;
		short direction;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		while (byteBuffer.remaining() != 0) {
			position = getPosition(byteBuffer);
			// The direction is a signed little-endian 16-bit value.
			direction = byteBuffer.getShort();
			viaPoint = new ViaPoint(position, direction);
			viaPoints.add(viaPoint);
		}
		return viaPoints;
	}

	private List<ViaPoint> getDeltaFormatViaPoints(ByteBuffer byteBuffer, int nrViaPoints,
			StandardPosition lastCalculatedPoint) throws Exception {
		ViaPoint viaPoint;
		// Direction starts at 0 for every segment, and each delta direction is applied to the
		// previous result.
		int direction = 0;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		for (int i = 0; i < nrViaPoints; i++) {
			lastCalculatedPoint = getDeltaPosition(byteBuffer, lastCalculatedPoint);
			direction = getDeltaDirection(byteBuffer, direction);
			viaPoint = new ViaPoint(lastCalculatedPoint, direction);
			viaPoints.add(viaPoint);
		}
		return viaPoints;
	}

	/**
	 * A 1-byte delta uses bit 7 as the sign and bits 1–6 as the magnitude: 0x8A gives 138 >> 1 =
	 * 69, masked to 5, and the sign makes it -5. A 2-byte value replaces the direction outright:
	 * 0x5B 0x01 gives 91 >> 1 = 45, OR 1 << 7 = 128, which is 173.
	 */
	private int getDeltaDirection(ByteBuffer byteBuffer, int lastCalculatedDirection) {
		int newDirection = lastCalculatedDirection;
		int lengthDescriptor = getDeltaDirectionLength(byteBuffer);
		byte[] deltaBytes = new byte[lengthDescriptor];
		byteBuffer.get(deltaBytes);
		if (lengthDescriptor == 1) {
			int deltaDirection = ((0xFF & deltaBytes[0]) >> 1) & 0x3F; //Catch all but most significant bit (used for negative direction) and least significant bit (used for length descriptor);
			newDirection += (0x80 & deltaBytes[0]) > 0 ? -1 * deltaDirection : deltaDirection;
		} else if (lengthDescriptor == 2) {
			newDirection = (0xFF & deltaBytes[0]) >> 1 | // drop least significant bit (length descriptor)
					(0xFF & deltaBytes[1]) << 7;
		}
		return newDirection;
	}

	/**
	 * Peeks the low bit of the next byte without consuming it, so the bytes read next still
	 * include that bit.
	 */
	private int getDeltaDirectionLength(ByteBuffer byteBuffer) {
		byteBuffer.mark();
		//Get direction delta length
		int directionLength = (1 & byteBuffer.get()) != 0 ? 2 : 1; //direction delta length defined by first bit. 1 means 2 byte delta, else 1 byte
		byteBuffer.reset();
		return directionLength;
	}
	
	/**
	 * Same chaining as the version 0 overload, but it reads exactly nrViaPoints deltas with
	 * direction 0.
	 */
	private List<ViaPoint> getDeltaFormatViaPointsNoDirections(ByteBuffer byteBuffer, int nrViaPoints,
			StandardPosition lastCalculatedPoint) throws Exception {
		ViaPoint viaPoint;
		List<ViaPoint> viaPoints = new ArrayList<ViaPoint>();
		for (int i = 0; i < nrViaPoints; i++) {
			lastCalculatedPoint = getDeltaPosition(byteBuffer, lastCalculatedPoint);
			viaPoint = new ViaPoint(lastCalculatedPoint, 0);
			viaPoints.add(viaPoint);
		}
		return viaPoints;
	}

	@Override
	public IMoBlock getNewMoPositionMaximumPositionBlock(long messageID,
			double latitude, double longitude, int speed, int altitude,
			int nrAvailableSatelites, int gpsQualityIndicator) {
		return MoBlockFactory.createMoPositionMaximumPositionBlock(messageID, latitude, longitude, speed, altitude, nrAvailableSatelites, gpsQualityIndicator);
	}
	
	/**
	 * Descriptor 0–3 maps to 2–5 bytes. The descriptor is only 2 bits, so default is reached only
	 * for 3.
	 */
	private byte[] initDeltaPositionBytes(int lengthDescriptor) {
		byte[] deltaBytes;
		switch (lengthDescriptor) {
			case 0:
				deltaBytes = new byte[2];
				break;
			case 1:
				deltaBytes = new byte[3];
				break;
			case 2:
				deltaBytes = new byte[4];
				break;
			default:
				deltaBytes = new byte[5];
				break;
		}
		return deltaBytes;
	}
}
