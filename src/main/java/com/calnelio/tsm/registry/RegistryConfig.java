package com.calnelio.tsm.registry;

/**
 * Settings passed to RegistryFactory. The architecture value selects which implementation it
 * creates.
 */
public class RegistryConfig
{

	public static final int ARCHITECTURE_ONE = 0x1;

	public static final int ARCHITECTURE_TWO = 0x2;

	public static final int ARCHITECTURE_THREE = 0x3;

	private int architecture;

	private boolean enabled;

	/**
	 * RegistryConfig Constructor
	 */
	public RegistryConfig()
	{
		enabled = true;
	}

	/**
	 * Returns the architecture set
	 * 
	 * @return the architecture, e.g. ARCHITECTURE_ONE, ARCHITECTURE_TWO or ARCHITECTURE_THREE
	 */
	public int getArchitecture()
	{
		return architecture;
	}

	/**
	 * Sets the architecture to be used
	 * 
	 * @param architecture RegistryConfig.ARCHITECTURE_ONE, RegistryConfig.ARCHITECTURE_TWO or
	 * RegistryConfig.ARCHITECTURE_THREE
	 */
	public void setArchitecture(int architecture)
	{
		this.architecture = architecture;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

}
