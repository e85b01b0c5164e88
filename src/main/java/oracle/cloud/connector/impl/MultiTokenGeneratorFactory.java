/*
 * Returns the JWT token generator singleton for every non-null token type; a null type throws
 * NullPointerException from the switch.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.TokenGenerator;
import oracle.cloud.connector.api.TokenType;

public class MultiTokenGeneratorFactory{

	public static TokenGenerator getTokenGenerator(TokenType tokenType) {
		switch (tokenType) {
		case JWT: 
			return JwtTokenGenerator.getInstance();
		default:
			return JwtTokenGenerator.getInstance();  // default
		}
	}
}
