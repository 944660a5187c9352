/*
 * Moves a point from (x0, y0) to (x1, y1) over t. For each axis it evaluates start + v·e + a·e²/2
 * + j·e³/6 at the elapsed time e kept by TimedAnimation. The constructor picks v, a and j from the
 * mode, and update() writes the rounded position.
 */
package unnamed;

public class CurveMotion extends TimedAnimation {

	private int curveMode;
	private float velocityX;
	private float velocityY;
	private float accelerationX;
	private float jerkX;
	private float accelerationY;
	private float jerkY;

	/*
	 * x0 : 起点x坐标 v0 : 起点速度(x方向上的)(mode∈(1, 2)) x1 : 终点x坐标 t : 要求终点的时间 mode :
	 * 0只包含x0,x1,t,<b>不包含</b>v0,x方向上匀速 1只包含x0,x1,v0,t, 2全部包含
	 */
	public CurveMotion(int externalFPS, int mode, int x0, 
			int y0, int x1, int y1, int t, float v0x, float v0y) {
		super(externalFPS, x0, y0, x1, y1, t);
		curveMode = mode;
		// In mode 2 the coefficients make the curve reach x1 at t with zero velocity. In mode 1 it
		// reaches x1 at t under constant acceleration: x0 0, x1 100, t 10, v0 0 gives a 2, and
		// 0.5·2·10² is 100. Any other mode throws.
		switch (mode) {
		case 0:
			velocityX = 1.0f * (x1 - x0) / t;
			velocityY = 1.0f * (y1 - y0) / t;
			break;

		case 1:
			velocityX = v0x;
			velocityY = v0y;
			accelerationX = 2.0f * (x1 - x0 - v0x * t) / (t * t);
			accelerationY = 2.0f * (y1 - y0 - v0y * t) / (t * t);
			break;

		case 2:
			velocityX = v0x;
			velocityY = v0y;
			accelerationX = 6.0f * (x1 - x0) / (t * t) - 4.0f * v0x / t;
			jerkX = 6.0f * v0x / (t * t) - 12.0f * (x1 - x0) / (t * t * t);
			accelerationY = 6.0f * (y1 - y0) / (t * t) - 4.0f * v0y / t;
			jerkY = 6.0f * v0y / (t * t) - 12.0f * (y1 - y0) / (t * t * t);
			break;

		default:
			throw ExceptionConstants.illegalArgument;
		}
	}

	protected boolean update() {
		double xi = startX + velocityX * elapsed + 0.5 * accelerationX
				* elapsed * elapsed + 0.1666667 * jerkX * elapsed * elapsed
				* elapsed;
		double yi = startY + velocityY * elapsed + 0.5 * accelerationY
				* elapsed * elapsed + 0.1666667 * jerkY * elapsed * elapsed
				* elapsed;
		// floor(x + 0.5) rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
		currentX = (int) Math.floor(xi + 0.5); // 四舍五入
		currentY = (int) Math.floor(yi + 0.5); // 四舍五入
		return true;
	}

	protected void onTick(int count) {
	}
}
