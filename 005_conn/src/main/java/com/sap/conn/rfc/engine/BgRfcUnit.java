package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.StaticFunctionTemplates;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A background RFC unit. On the client, every call of the unit is recorded through a recorder
 * handle, and commit ships the recorded calls with BGRFC_DEST_SHIP. On the server, dispatchUnit
 * receives BGRFC_DEST_SHIP and each recorded call is replayed on a recorder handle.
 * <p>
 * The unit travels in the XSTRING importing parameter UNIT of BGRFC_DEST_SHIP: the 16-byte unit
 * id, the number of queues (2 bytes) with each queue name (2-byte length, UTF-8), the number of
 * calls (4 bytes) and per call the number of recorded blocks (4 bytes) with each block (4-byte
 * length, bytes); all numbers big-endian.
 */
public final class BgRfcUnit {

	private static final String SHIP_FUNCTION = "BGRFC_DEST_SHIP";
	private static final int UNIT_KIND_T = 1409196105;

	/**
	 * The blocks a recorder handle wrote for one call.
	 */
	public static final class FunctionPayload extends ArrayList<byte[]> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The XSTRING parameter of BGRFC_DEST_SHIP that carries the unit.
	 */
	public static final class UnitSerializer extends Parameter implements SerializationAware {

		private final BgRfcUnit unit;

		UnitSerializer(DefaultParameterList parameterList, int index, Converter converter, BgRfcUnit unit) {
			super(parameterList, index, converter);
			this.unit = unit;
		}

		@Override
		public byte[] getBytes() {
			return unit.serialize();
		}

		@Override
		public void setBytes(byte[] rfcBytes) {
			unit.deserialize(rfcBytes);
		}

		@Override
		public void accept(SerializationAwareVisitor visitor) throws RfcGetException {
			visitor.visit(this);
		}
	}

	private final RfcIoOpenCntl act_cntl;
	private byte[] guid;
	private Set<String> queueSet = new LinkedHashSet<String>();
	private JCoBackgroundUnitAttributes unitAttributes;
	private final List<FunctionPayload> functions = new ArrayList<FunctionPayload>();

	private BgRfcUnit(RfcIoOpenCntl act_cntl, byte[] unitId) {
		this.act_cntl = act_cntl;
		this.guid = unitId;
	}

	public static BgRfcUnit createUnit(RfcIoOpenCntl act_cntl, byte[] unitId) {
		return new BgRfcUnit(act_cntl, unitId);
	}

	public void setQueueNames(Set<String> queueNames) {
		queueSet = queueNames == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(queueNames);
	}

	public void setAttributes(JCoBackgroundUnitAttributes attributes) {
		unitAttributes = attributes;
	}

	/**
	 * The attributes set on the client; a dispatched unit has none.
	 */
	public JCoBackgroundUnitAttributes getAttributes() {
		return unitAttributes;
	}

	public byte[] getUnitId() {
		return guid;
	}

	public JCoUnitIdentifier.Type getUnitType() {
		return queueSet.isEmpty() ? JCoUnitIdentifier.Type.TYPE_T : JCoUnitIdentifier.Type.TYPE_Q;
	}

	public String[] getQueueNames() {
		return queueSet.toArray(new String[queueSet.size()]);
	}

	public int getFunctionCount() {
		return functions.size();
	}

	/**
	 * Records one call of the unit; nothing is sent.
	 */
	public void recordCall(String function, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables,
			boolean supportsASXML, AbapClassException.Mode classExceptionMode) throws RfcException {
		RfcIoOpenCntl loc_cntl = null;
		try {
			loc_cntl = RfcIoControl.ab_rfcopen("<bgrfc client>", act_cntl.destination,
					RfcIoOpenCntl.RFC_TYPE_RECORDER, null);
			if (loc_cntl == null)
				throw new RfcException(18, "RfcOpen for bgRFC failed", 104, 0L, true);

			FunctionPayload payload = new FunctionPayload();
			((RfcTypeRecorder) loc_cntl.channel).setCurrentFunctionData(payload);

			// the call is encoded as the original connection would encode it
			loc_cntl.setCodepage(act_cntl.getCodepage());
			loc_cntl.setCommunicationCodepage(act_cntl.getCommunicationCodepage());
			loc_cntl.pcs = act_cntl.pcs;
			loc_cntl.real_pcs = act_cntl.real_pcs;
			loc_cntl.trace = act_cntl.trace;
			loc_cntl.userid = act_cntl.userid;
			loc_cntl.own_type = act_cntl.own_type;
			loc_cntl.own_rel = act_cntl.own_rel;
			loc_cntl.rfc_role = act_cntl.rfc_role;
			loc_cntl.target = act_cntl.target;
			loc_cntl.inetAddress = act_cntl.inetAddress;
			loc_cntl.th_client_id = act_cntl.th_client_id;
			loc_cntl.lang = act_cntl.lang;
			loc_cntl.version = act_cntl.version;
			loc_cntl.stateless = false;
			loc_cntl.RfcCall(function, importing, null, changing, tables, supportsASXML, classExceptionMode, null);
			functions.add(payload);
		} catch (RfcInvalidConfigurationException ice) {
			throw new RfcException(1, ice.getMessage(), 101, act_cntl.hrfc, true, ice);
		} finally {
			if (loc_cntl != null) {
				loc_cntl.RfcClose();
				RfcIoControl.release(loc_cntl);
			}
		}
	}

	/**
	 * Ships the recorded calls to the partner.
	 */
	public void commit(RepositoryProvider repositoryProvider) throws RfcException {
		IRfcParameter[] importing = shipParameters(act_cntl, this);
		act_cntl.RfcCallReceive(SHIP_FUNCTION, importing, null, null, null, null);
	}

	/**
	 * Receives the unit of a BGRFC_DEST_SHIP request whose name has already been read.
	 */
	public static BgRfcUnit dispatchUnit(RfcIoOpenCntl act_cntl, RepositoryProvider repositoryProvider)
			throws RfcException {
		BgRfcUnit unit = new BgRfcUnit(act_cntl, null);
		IRfcParameter[] importing = shipParameters(act_cntl, unit);
		act_cntl.RfcGetData(importing, null, null, null, repositoryProvider);
		if (unit.guid == null)
			throw new RfcException(1, "No valid bgRFC unit received with " + SHIP_FUNCTION, 107, act_cntl.hrfc,
					true);
		return unit;
	}

	/**
	 * Hands the recorded blocks of call index to the recorder driver of handle.
	 */
	public void setCurrentFunctionData(int index, RfcIoOpenCntl handle) {
		((RfcTypeRecorder) handle.channel).setCurrentFunctionData(functions.get(index));
	}

	/**
	 * Sends the empty reply to BGRFC_DEST_SHIP.
	 */
	public void finishDispatch() throws RfcException {
		act_cntl.RfcSendData(null, null, null);
	}

	/**
	 * The importing parameter of BGRFC_DEST_SHIP, whose interface the runtime defines itself
	 * (StaticFunctionTemplates): the XSTRING UNIT carrying the unit.
	 */
	private static IRfcParameter[] shipParameters(RfcIoOpenCntl act_cntl, BgRfcUnit unit) {
		DefaultParameterList list = StaticFunctionTemplates.getBGRFC_DEST_SHIPTemplate()
				.getFunction().getImportParameterList();
		return new IRfcParameter[] { new UnitSerializer(list, 0, new Converter(act_cntl), unit) };
	}

	private byte[] serialize() {
		List<byte[]> queues = new ArrayList<byte[]>(queueSet.size());
		int size = 16 + 2 + 4;
		for (String queue : queueSet) {
			byte[] name = queue.getBytes(StandardCharsets.UTF_8);
			queues.add(name);
			size += 2 + name.length;
		}
		for (FunctionPayload payload : functions) {
			size += 4;
			for (byte[] block : payload)
				size += 4 + block.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.put(guid, 0, 16);
		buffer.putShort((short) queues.size());
		for (byte[] name : queues) {
			buffer.putShort((short) name.length);
			buffer.put(name);
		}
		buffer.putInt(functions.size());
		for (FunctionPayload payload : functions) {
			buffer.putInt(payload.size());
			for (byte[] block : payload) {
				buffer.putInt(block.length);
				buffer.put(block);
			}
		}
		return buffer.array();
	}

	/**
	 * Malformed data leaves the unit without id.
	 */
	private void deserialize(byte[] data) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			byte[] id = new byte[16];
			buffer.get(id);
			Set<String> queues = new LinkedHashSet<String>();
			for (int i = buffer.getShort() & 0xffff; i > 0; i--) {
				byte[] name = new byte[buffer.getShort() & 0xffff];
				buffer.get(name);
				queues.add(new String(name, StandardCharsets.UTF_8));
			}
			List<FunctionPayload> calls = new ArrayList<FunctionPayload>();
			for (int i = buffer.getInt(); i > 0; i--) {
				FunctionPayload payload = new FunctionPayload();
				for (int j = buffer.getInt(); j > 0; j--) {
					int length = buffer.getInt();
					if (length > buffer.remaining())
						throw new BufferUnderflowException();
					byte[] block = new byte[length];
					buffer.get(block);
					payload.add(block);
				}
				calls.add(payload);
			}
			queueSet = queues;
			functions.clear();
			functions.addAll(calls);
			guid = id;
		} catch (RuntimeException ex) {
			guid = null;
			if (act_cntl.trace)
				Trc.ab_rfctrc("Malformed bgRFC unit received: " + ex + JCoRuntime.CRLF);
		}
	}

	/**
	 * The unit type of a unit kind as sent with BGRFC_DEST_CONFIRM and
	 * BGRFC_CHECK_UNIT_STATE_SERVER.
	 */
	public static JCoUnitIdentifier.Type convertUnitType(int unitKind) {
		return unitKind == UNIT_KIND_T ? JCoUnitIdentifier.Type.TYPE_T : JCoUnitIdentifier.Type.TYPE_Q;
	}

	/**
	 * The state value returned by BGRFC_CHECK_UNIT_STATE_SERVER; no state counts as rolled back.
	 */
	public static int convertState(JCoFunctionUnitState state) {
		if (state == null)
			return 22204;
		switch (state) {
			case IN_PROCESS:
				return 22201;
			case COMMITTED:
				return 22202;
			case CONFIRMED:
				return 22203;
			case NOT_FOUND:
				return 22206;
			default:
				return 22204;
		}
	}
}
