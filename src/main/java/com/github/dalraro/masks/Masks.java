/*
 * Mask patterns used by the input masks; BrazilPhoneMask switches between the two phone patterns.
 */
package com.github.dalraro.masks;

public final class Masks {

    public static final String DEFAULT_BRAZIL_MASK = "(##) ####-####";
    public static final String DEFAULT_SAO_PAULO_MASK = "(##) #####-####";
    public static final String DEFAULT_CPF_MASK = "###.###.###-##";
    public static final String DEFAULT_CNPJ_MASK = "##.###.###/####-##";
}
