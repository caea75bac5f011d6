package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.Arrays;

/**
 * RfcGetImp.java<br>
 * 
 */
public abstract class RfcGetImp
{
	/**
	 * Static data getdata representing the getdata method to use.
	 */
	static final int GETDATA_NORMAL=0;
	static final int GETDATA_SCRAMBLED=1;
	static final int GETDATA_COMPR=2;
	
	/**
	 * This method searches the import and changing parameters for the
	 * parameter whose name is stored in getinfo and returns it.
	 * If no parameter matches, null is returned.
	 * @param getinfo 
	 * @return the matching parameter or null
	 */
	
	static IRfcParameter searchParameter(RfcGetInfo getinfo)
	{
		int i = 0;
		
		/* first look up the parameter in import params list */
		if (getinfo.ddescr_imp != null)
		{			
			for (i = 0; i < getinfo.ddescr_imp.length; i++)
			{				
				if (getinfo.ddescr_imp[i].getName().equals(getinfo.name))
				{					
					return getinfo.ddescr_imp[i];
				}				
			}
		}

		/* if param is not found in imp. parameter list look up in the changing params */
		if (getinfo.ddescr_chn != null)
		{			
			for (i = 0; i < getinfo.ddescr_chn.length; i++)
			{				
				if (getinfo.ddescr_chn[i].getName().equals(getinfo.name))
				{					
					return getinfo.ddescr_chn[i];
				}				
			}			
		}

		return null;		
	}
	
	static void activateParameter(RfcGetInfo getinfo)
	{
		int i=0;
		
		if (getinfo.ddescr_exp != null)
		{			
			for (i = 0; i < getinfo.ddescr_exp.length; i++)
			{				
				if (getinfo.ddescr_exp[i].getName().equals(getinfo.name))
				{					
					getinfo.ddescr_exp[i].setActive();
					return;
				}				
			}
		}

		if (getinfo.ddescr_chn != null)
		{			
			for (i = 0; i < getinfo.ddescr_chn.length; i++)
			{				
				if (getinfo.ddescr_chn[i].getName().equals(getinfo.name))
				{					
					getinfo.ddescr_chn[i].setActive();
					return;
				}				
			}			
		}
	}
	
	/**
	 * Updates the parameter converters
	 * @param getinfo 
	 * @param act_cntl
	 */
	static void updateParameterConverters(RfcGetInfo getinfo, RfcIoOpenCntl act_cntl)
	{
		if (getinfo.ddescr_imp == null && getinfo.ddescr_chn == null && getinfo.tdescr == null)
		{
			return; /* nothing to do */
		}
				
		Converter conv = new Converter(act_cntl);
		int i;
				
		if (getinfo.ddescr_imp != null)
		{
			for (i = 0; i < getinfo.ddescr_imp.length; i++)
			{
				IRfcParameter param = getinfo.ddescr_imp[i];

				if (param instanceof Parameter)
				{
					((Parameter)param).setConverter(conv);
				}
				else if (param instanceof FlatStructure)
				{
					((FlatStructure)param).setConverter(conv);
				}
			}
		}
		
		if (getinfo.ddescr_chn != null)
		{
			for (i = 0; i < getinfo.ddescr_chn.length; i++)
			{
				IRfcParameter param = getinfo.ddescr_chn[i];

				if (param instanceof Parameter)
				{
					((Parameter)param).setConverter(conv);
				}
				else if (param instanceof FlatStructure)
				{
					((FlatStructure)param).setConverter(conv);
				}
			}
		}
		
		if (getinfo.tdescr != null)
		{		
			for (i = 0; i < getinfo.tdescr.length; i++)
			{
				IRfcTable table = getinfo.tdescr[i];
				
				if (table instanceof TableParameter)
				{
					((TableParameter)table).setConverter(conv);
				}
			}
		}		
	}
	
	/**
	 * Receives a parameter value and stores it in the parameter whose
	 * name is stored in getinfo.
	 * 
	 * @param act_cntl
	 * @param getinfo 
	 * @param leng
	 *
	 */	
	static void ab_rfcfvalue(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng) throws RfcGetException 
	{
		byte[] buffer = new byte[leng];
		RfcValInfo valinfo = new RfcValInfo();
		valinfo.RfcSetValInfoScalar(buffer, leng);
		RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

		IRfcParameter param = searchParameter(getinfo);		
		if (param != null)
		{
			if (act_cntl.trace)
			{
				Trc.ab_rfctrc("Receiving parameter " + getinfo.name + JCoRuntime.CRLF);
			}
			param.setBytes(buffer);
		}
		else
		{
			if (act_cntl.trace)
			{
				Trc.ab_rfctrc("***Discarding unrequested parameter " + getinfo.name + JCoRuntime.CRLF);
			}
		}
	}
	
	/**
	 * Receive the data.
	 * 
	 * @param act_cntl
	 *            RFCIO parameter
	 * @param info_p
	 *            Descripition for the database data area, where the data should
	 *            be stored.
	 * @param leng
	 *            Length of data to be received.
	 * @throws RfcGetException 
	 *
	 */
	public static void ab_rfcvalue(RfcIoOpenCntl act_cntl, RfcValInfo info_p, int leng) throws RfcGetException
	{
		RfcGetData_Input input = new RfcGetData_Input();
		input.handle = act_cntl;
		input.addr = null;
		input.senderLeng = 0;
		rfc_getdata(input, info_p, leng, GETDATA_NORMAL);
	}
	
	/**
	 * This is the method that implements the GetData operation.
	 * 
	 * @param pInput
	 * @param valinfo
	 * @param leng
	 * @param mode
	 * @throws RfcGetException
	 *
	 */
	static void rfc_getdata(RfcGetData_Input pInput, RfcValInfo valinfo, int leng, int mode) throws RfcGetException
	{
		/*
		 * Compute the amount of data that is to be received
		 */
		switch (mode)
		{
			case GETDATA_NORMAL:
			default:
				valinfo.imp_leng = leng;
				break;
			case GETDATA_SCRAMBLED:
				valinfo.imp_leng = leng - 4;
				break;
			case GETDATA_COMPR:
				if (valinfo.val_addr == null)
				{
					valinfo.imp_leng = leng;
				}
				else
				{
					valinfo.imp_leng = pInput.senderLeng;
				}
				break;
		}

		/*
		 * Read the data
		 */
		if ((mode != GETDATA_SCRAMBLED) || (valinfo.val_addr == null))
		{
			rfc_readData(pInput, valinfo.val_addr, valinfo.val_leng, leng);
			
			int maxCopySize = Math.min(valinfo.imp_leng, valinfo.val_leng);
			if (mode == GETDATA_COMPR && valinfo.val_addr != null && leng < maxCopySize)
			{
				// fill the not received part of the destination with the last received byte
				byte lastbyte = valinfo.val_addr[leng-1];
				Arrays.fill(valinfo.val_addr, leng, valinfo.val_addr.length, lastbyte);
			}
		}

		if (valinfo.imp_leng > valinfo.val_leng)
		{
			valinfo.imp_leng = valinfo.val_leng;
		}		
	}
	
	/**
	 * Method to read a given length of data including buffer handling. Wrapper for rfc_read.
	 * 
	 * @param pInput
	 * @param pTarget
	 * @param targetSize
	 * @param readLeng
	 * @throws RfcGetException
	 */
	private static void rfc_readData(RfcGetData_Input pInput, byte[] pTarget, int targetSize, int readLeng)
			throws RfcGetException
	{
		if (pInput.addr == null)
		{
			int rfcLeng = Math.min(targetSize, readLeng);
			
			try
			{
				pInput.handle.ab_rfcread(pTarget, rfcLeng, 0);
			}
			catch (RfcIoException ioEx)
			{
				throw new RfcGetException(ioEx);
			}
			
			if (targetSize < readLeng)
			{
				// skip the additional data in the input buffer
				rfcLeng = readLeng - targetSize;
				
				try
				{
					pInput.handle.ab_rfcread(null, rfcLeng, 0);
				}
				catch (RfcIoException ioEx)
				{
					throw new RfcGetException(ioEx);
				}
			}
		}
	}
}
