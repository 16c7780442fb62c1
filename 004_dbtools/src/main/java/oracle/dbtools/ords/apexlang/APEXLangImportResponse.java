package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import oracle.apexlang.core.APEXLangSyntaxError;

/**
 * The JSON body of an import's answer: the imported application, or the errors; warnings when
 * there are some. Unset parts are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APEXLangImportResponse {
    @JsonProperty("app")
    private App app;
    @JsonProperty("errors")
    private Errors errors;
    @JsonProperty("warnings")
    private Object[] warnings;

    public void setApp(App app) {
        this.app = app;
    }

    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    public void setWarnings(Object[] warnings) {
        this.warnings = warnings;
    }

    public static class App {
        @JsonProperty("application_id")
        private final BigDecimal applicationId;

        public App(BigDecimal applicationId) {
            this.applicationId = applicationId;
        }
    }

    public static class Errors {
        @JsonProperty("items")
        private final APEXLangSyntaxError[] items;

        public Errors(APEXLangSyntaxError... items) {
            this.items = items;
        }
    }
}
