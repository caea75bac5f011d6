/*
 * Supplies standalone pooling factories. For destinations of type 'B', it also registers each
 * created factory with one LGChecker shared by all instances, which is created and started as an
 * auto job on first need. The check period is given in minutes, stored in milliseconds with a
 * one-minute floor, and forwarded to the checker if it exists.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

public class DefaultConnectionManager extends ConnectionManager
{
	protected DefaultConnectionManager()
	{
	}
	
	@Override
	protected PoolingFactory getPoolingFactory(InternalDestination dest, boolean forRepository)
	{
		return new PoolingFactoryStandalone(dest, forRepository);
	}

	private static final long minLGCheckPeriod = 1 * 60 * 1000;
	private long lg_checkPeriod = 5 * 60 * 1000;
	private static LGChecker lgChecker;
	
	@Override
	protected ClientFactory createFactory(InternalDestination dest, boolean forRepository) throws JCoException
	{
		ClientFactory factory = super.createFactory(dest, forRepository);
		if(dest.getType() == 'B')
		{
			synchronized(DefaultConnectionManager.class)
			{
				// Guarded by the class lock so only one checker is ever created; it takes the
				// period of the manager instance that creates it.
				if(lgChecker == null)
				{
					lgChecker = new LGChecker(lg_checkPeriod);
					JCoRuntimeFactory.getRuntime().startAutoJob(lgChecker);
				}
				lgChecker.addPool((PoolingFactory)factory);
			}
		}
		return factory;
	}

	@Override
	protected void setLg_checkPeriod(long lg_checkPeriod)
	{
		// Rejects values whose conversion to milliseconds would overflow a long, keeping the
		// previous period.
		if(lg_checkPeriod > Long.MAX_VALUE / (60 * 1000))
		{
			Trace.fireTrace(4, "LG check period " + lg_checkPeriod + " min is too big");
			return;
		}
		// Minutes to milliseconds: 2 becomes 120000, while 0 or a negative value falls below the
		// floor and is raised to 60000.
		lg_checkPeriod = lg_checkPeriod * 60 * 1000;
		if(lg_checkPeriod < minLGCheckPeriod) //minimal period is 1 min
			this.lg_checkPeriod = minLGCheckPeriod;
		else
			this.lg_checkPeriod = lg_checkPeriod;
		if(Trace.isOn(4))
			if(lg_checkPeriod < minLGCheckPeriod)
				Trace.fireTrace(4, "minimal LG check period 1 min is set");
		if(lgChecker != null)
			lgChecker.setCheckPeriod(this.lg_checkPeriod);
	}
}
