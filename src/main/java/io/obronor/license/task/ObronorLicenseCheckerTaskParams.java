/*
 * Describes the parameters of a persistent task that carry no data at all: nothing goes onto the
 * stream, XContent output is an empty object, and parsing only builds a new instance through
 * PARSER. Since no state exists, any two instances are equal and all hash to zero.
 */
package io.obronor.license.task;

import java.io.IOException;

import org.opensearch.Version;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ObjectParser;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.persistent.PersistentTaskParams;

/**
 * This object is used to pass information to licence check executors on each node. At the moment it
 * is empty.
 */
public class ObronorLicenseCheckerTaskParams implements PersistentTaskParams {

    public static final ObjectParser<ObronorLicenseCheckerTaskParams, Void> PARSER = new ObjectParser<>(
            "obronor-license-checker",
            ObronorLicenseCheckerTaskParams::new);

    ObronorLicenseCheckerTaskParams() {

    }

    /**
     * Reads nothing, which mirrors writeTo writing nothing; any field added later must be written
     * and read in the same order on both sides.
     */
    public ObronorLicenseCheckerTaskParams(StreamInput si) {}

    @Override
    public String getWriteableName() {
        return "obronor-license-checker";
    }

    @Override
    public Version<?> getMinimalSupportedVersion() {
        return Version.V_EMPTY;
    }

    @Override
    public void writeTo(StreamOutput streamOutput) throws IOException {

    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObronorLicenseCheckerTaskParams;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.endObject();
        return builder;
    }

    /**
     * PARSER declares no fields, so an input object containing any field is rejected rather than
     * ignored.
     */
    public static ObronorLicenseCheckerTaskParams fromXContent(final XContentParser parser) {
        return PARSER.apply(parser, null);
    }
}
