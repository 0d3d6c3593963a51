/*
 * Carries an API error's numeric code, message, optional details and severity, all marked
 * read-only for Swagger and exposed through getters only. Severity defaults to ERROR when not
 * given. The three-argument constructor shortens multi-line messages, while the four-argument one
 * stores its message unchanged.
 */
package com.valnetra.server.model.representation;

import static com.valnetra.server.model.representation.ErrorSeverity.ERROR;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import org.apache.commons.lang3.StringUtils;

public class ErrorRepresentation {

    @ApiModelProperty(accessMode = AccessMode.READ_ONLY)
    private int code;

    @ApiModelProperty(accessMode = AccessMode.READ_ONLY)
    private String message;

    @ApiModelProperty(accessMode = AccessMode.READ_ONLY)
    private String details;

    @ApiModelProperty(accessMode = AccessMode.READ_ONLY)
    private ErrorSeverity severity = ERROR;

    public ErrorRepresentation(int code, String message) {
        this(code, message, ERROR);
    }

    public ErrorRepresentation(int code, String message, ErrorSeverity severity) {
        this.code = code;
        // Null, empty or whitespace-only messages are stored as given, so split never runs on
        // null.
        if (StringUtils.isBlank(message)){
            this.message = message;
        } else {
            // keep the first line, plus the second one if it carries an Oracle error code
            String[] elements = message.split("\n");
            this.message = elements[0];
            // For example, "Query failed\nORA-123 bad table\nstack line" becomes "Query
            // failed\nORA-123 bad table"; any third line is always dropped.
            if(elements.length > 1 && elements[1].contains("ORA-")) {
                this.message += "\n".concat(elements[1]);
            }
        }
        this.severity = severity;
    }

    private ErrorRepresentation() {
    }

    /**
     * Only this constructor sets details, and it skips the line trimming.
     */
    public ErrorRepresentation(int code, String message, String details, ErrorSeverity severity) {
        this.code = code;
        this.message = message;
        this.details = details;
        this.severity = severity;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }
}
