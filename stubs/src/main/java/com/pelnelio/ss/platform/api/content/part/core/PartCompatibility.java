/* Stand-in for the IDE platform: part compatibility queries. */
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class PartCompatibility {

	private PartCompatibility() {
	}

	/** A query matching part ids against any of the regular expressions (e.g. "mcu.arm.e[fz]r32.*"). */
	public static ICompatibilityQuery<IPartDescriptor> fromGrammar(Collection<String> grammar) {
		List<Pattern> patterns = grammar.stream().map(Pattern::compile).toList();
		return id -> id != null && patterns.stream().anyMatch(p -> p.matcher(id).matches());
	}
}
