package com.sap.conn.jco.rt;

/**
 * Connection pool of the standalone runtime. For a destination with load balancing (type B) an
 * idle connection is handed out again only while its application server still belongs to the
 * logon group; otherwise it logs on anew through the message server.
 */
final class PoolingFactoryStandalone extends PoolingFactory
{
	PoolingFactoryStandalone(InternalDestination dest, boolean forRepository)
	{
		super(dest, forRepository);
	}

	@Override
	boolean isPooledConnectionUsable(ClientConnection client)
	{
		if (destinationType == 'B' && client.logonParams != null && client.rfcHandle != null && client.rfcHandle.target != null)
			return LGChecker.isApplicationServerStillInLG(client);
		return true;
	}
}
