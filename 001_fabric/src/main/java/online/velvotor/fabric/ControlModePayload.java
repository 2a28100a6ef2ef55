/*
 * Defines the client-side payload that carries a single control-mode action. Its codec writes the
 * protocol version followed by the action's enum ordinal and reads them back in the same order.
 */
package online.velvotor.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import online.velvotor.protocol.ControlModeAction;
import online.velvotor.protocol.ProtocolConstants;

@Environment(EnvType.CLIENT)
public record ControlModePayload(ControlModeAction action) implements class_8710 {
	public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "control_mode");
	public static final class_8710.class_9154<ControlModePayload> TYPE = new class_8710.class_9154<>(IDENTIFIER);
	public static final class_9139<class_9129, ControlModePayload> STREAM_CODEC = new class_9139<>() {
		@Override
		public ControlModePayload decode(class_9129 buffer) {
			// A version mismatch is rejected before anything else is read, so both sides must
			// share PROTOCOL_VERSION.
			if (buffer.readInt() != ProtocolConstants.PROTOCOL_VERSION)
				throw new IllegalArgumentException("Unsupported Velvotor control protocol");
			int action = buffer.readUnsignedByte();
			// The action is a single unsigned byte checked against the enum size. Because ordinals
			// are sent on the wire, reordering ControlModeAction changes what each byte means.
			if (action >= ControlModeAction.values().length)
				throw new IllegalArgumentException("Invalid Velvotor control action");
			return new ControlModePayload(ControlModeAction.values()[action]);
		}

		@Override
		public void encode(class_9129 buffer, ControlModePayload payload) {
			buffer.method_53002(ProtocolConstants.PROTOCOL_VERSION);
			buffer.method_52997(payload.action().ordinal());
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return TYPE;
	}
}
