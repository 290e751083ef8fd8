/*
 * Tests a point against a polyline of points ordered by increasing x.
 */
package yo.lib.stage.landscape;

import rs.lib.geom.Point;

public class SkyLine {
	private Point[] myPoints = null;
	
	public SkyLine(Point[] points) 
	{
		myPoints = points;
	}
	
	public boolean isCovered (Point p)
	{
		Point prevP = null;
		for (Point currP: myPoints) {
			if (prevP != null) {
				if (p.x >= prevP.x && p.x <= currP.x) {
					// Linear interpolation on the segment spanning p.x; for (0,10)-(10,20) and
					// p=(5,16), y is 15 and 16 > 15 returns true.
					float y = prevP.y + (p.x - prevP.x) * (currP.y - prevP.y) / (currP.x - prevP.x);
					if (p.y > y) return true;
				}
			}
			prevP = currP;
		}
		return false;
	}
}
