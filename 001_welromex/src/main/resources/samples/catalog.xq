declare namespace c = "urn:example:catalog";
<count>{ count(//c:item) }</count>
