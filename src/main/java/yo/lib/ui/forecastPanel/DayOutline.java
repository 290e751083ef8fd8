package yo.lib.ui.forecastPanel;

import rs.lib.display.Quad;
import rs.lib.display.Sprite;

public class DayOutline extends Sprite {
	int mySize;
	private Quad myTimeTop;
	private Quad myLeftTimeTop;
	private Quad myRightTimeTop;
	private Quad myLeftTimeEdge;
	private Quad myLeftDayEdge;
	private Quad myRightTimeEdge;
	private Quad myRightDayEdge;
	private Quad myTop;
	private Quad myBottom;
	private ForecastPanel myHost;

	public DayOutline(ForecastPanel host)
	{
		myHost = host;
	}
	
	@Override
	protected void doAdded() {
		super.doAdded();
		float density = this.parent.stage.getUiManager().dpiScale;
		// The 4 dp thickness needs the stage, so it is set here, not in the constructor. The
		// outline gets its own stage only after doAdded, so the parent's is read.
		mySize = (int)(4 * density);
		Quad quad;
		quad = myTimeTop = new Quad();
		quad.setHeight(mySize);
		addChild(quad);
	}

	public void update() {
		myHost.getSelectedTile();
		Quad quad;
		float x, y, w;
		
		// Line along the bottom edge of the host
		quad = myTimeTop;
		x = 0;
		// Subtracting mySize keeps the strip inside the host. For example, height 100 and size 8
		// give y 92.
		y = myHost.getHeight() - mySize;
		w = myHost.getWidth();
		quad.setX(x);
		quad.setWidth(w);
		quad.setY(y);
	}
}
