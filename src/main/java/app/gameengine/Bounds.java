/*
 * Immutable rectangle given by four int edges. create builds a private holder that keeps the edges
 * in final fields. equals and hashCode are defined on the abstract type through the getters, so
 * any two Bounds with the same four edges compare equal.
 */
package app.gameengine;

public abstract class Bounds
{

	public abstract int getRight();
	public abstract int getBottom();
	public abstract int getLeft();
	public abstract int getTop();

	public static Bounds create(int left,int top,int right,int bottom)
	{
		// No check is made that left is at most right or top at most bottom.
		return new BoundsImpl(left,top,right,bottom);
	}
	@Override
	public boolean equals(Object o)
	{
		// Equality and hash use all four edges. Keep hashCode in step if this changes.
		return o instanceof Bounds&&((Bounds) o).getRight()==getRight()&&((Bounds) o).getLeft()==getLeft()
				&&((Bounds) o).getTop()==getTop()&&((Bounds) o).getBottom()==getBottom();
	}

	@Override
	public int hashCode()
	{
		// For edges 1,2,3,4 this gives ((1*31+2)*31+3)*31+4 = 31810; larger edges wrap in int
		// arithmetic.
		return ((getLeft()*31+getTop())*31+getRight())*31+getBottom();
	}
	private static class BoundsImpl extends Bounds
	{
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;

		public BoundsImpl(int left, int top, int right, int bottom)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		public int getRight()
		{
			return right;
		}

		@Override
		public int getBottom()
		{
			return bottom;
		}

		@Override
		public int getLeft()
		{
			return left;
		}

		@Override
		public int getTop()
		{
			return top;
		}
	}

}
