package brateria.nik.psim.base;

/**
 * One entry of a script's vars list. parseVars gives the variable named name a value in [min,
 * max), or exactly min when both are equal.
 */
public class VarConfigBean {

	private String name;

	private int min;

	private int max;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
