package oracle.cloud.security.oauth.client.template.generic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Properties;

import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;

/**
<pre>

{
  "id": "e363b3e0-3453-4dcc-b3e1-a1f822e51afb",
  "userInputs": [
    {
      "name": "redirect_uri",
      "description": "Redirect URI",
      "inputType": "text",
      "defaultValue": "https://app.example/idmtest/callback.html"
    },
    ....
  ],
  "designtime": [ //steps that should be executed when a connection is created
    {
      "type": "externaluserinput",
      "data": [
        {
          "name": "client_id",
          //type = inputText|inputPassword|radioSet|selectOne
          "input": {"type":"inputText","value":"<client-id>"}
        },
        {
          "name": "client_secret",
          "input": {"type":"inputText","value":"<client-secret>"}
        },
        {
          "name": "oauth_discovery_uri",
          "input": {"type":"inputText","value":"https://identity.example/.well-known/openid-configuration"}
        }
      ]
    },
    {
      "type": "step-type",
      "data": "step-data"
    }
  ],
  "runtime": [ //steps to execute upon creation of access token and also during invocation of connection in application
      {
        "type":""
      }
  ],
  "tokenUsage": "x-api-header-name: Bearer $$access_token"
}

<pre/>

*/

public class Template implements Executable {
    private String id;
    private List<PropertyDefinition> userInputs;
    private TokenUsage tokenUsage;
    private RuntimeSteps runtime;
    private DesigntimeSteps designtime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PropertyDefinition> getUserInputs() {
        return userInputs;
    }

    public void setUserInputs(List<PropertyDefinition> userInputs) {
        this.userInputs = userInputs;
    }

    /**
     * tokenUsage is null until setTokenUsage is called, so this throws before then.
     */
    public String getTokenUsage() {
        return tokenUsage.tokenUsage;
    }

    public void setTokenUsage(String tokenUsage) {
        this.tokenUsage = new TokenUsage(tokenUsage);
    }

    public List<Step> getRuntime() {
        return runtime.steps();
    }

    /**
     * A null or empty list leaves runtime null. resolve then skips it, but getRuntime throws.
     */
    public void setRuntime(List<Step> runtime) {
        if (runtime != null && !runtime.isEmpty()) {
            this.runtime = new RuntimeSteps(runtime);
        }
    }

    public List<Step> getDesigntime() {
        return designtime.steps();
    }

    /**
     * A null or empty list leaves designtime null. resolve and execute skip it, but getDesigntime
     * throws.
     */
    public void setDesigntime(List<Step> designtime) {
        if (designtime != null && !designtime.isEmpty()) {
            this.designtime = new DesigntimeSteps(designtime);
        }
    }

    public void resolve(Properties props) {
        // Substitutes in place across designtime steps, runtime steps and token usage. Each call
        // builds a new Resolver from props.
        Resolver resolver = new Resolver(props);
        if (designtime != null) {
            for (Step step : designtime.steps()) {
                step.resolve(resolver);
            }
        }
        if (runtime != null) {
            for (Step step : runtime.steps()) {
                step.resolve(resolver);
            }
        }
        if (tokenUsage != null) {
            tokenUsage.resolve(resolver);
        }
    }

    /**
     * Jackson reads the public getters, so runtime, designtime and tokenUsage must be set or
     * serialization fails.
     */
    public String serialize() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this);
    }

    @Override
    public ExecuteResult execute(ExecutionContext context) throws Exception {
        if (context.at().equals(ExecutionContext.At.designtime) && designtime != null) {
            for (Step step : designtime.steps()) {
                // Each step result must be non-null, since canContinue is called on it directly. The
                // result of a step that stops the run is returned; null means every step ran.
                ExecuteResult result = step.execute(context);
                if (result.canContinue()) {
                    continue;
                } else {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Holding the string in a wrapper lets resolve replace it in place.
     */
    private static class TokenUsage implements ResolveAble<TokenUsage> {
        public String tokenUsage;

        public TokenUsage(String tokenUsage) {
            this.tokenUsage = tokenUsage;
        }

        @Override
        public TokenUsage resolve(Resolver resolver) {
            tokenUsage = resolver.resolve(tokenUsage);
            return this;
        }
    }
}
