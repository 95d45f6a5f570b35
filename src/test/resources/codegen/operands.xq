declare function local:f($x as element()?) as xs:string { concat("[", string($x), "]") };
<out x="{ count(//a)[. = 3] }" y="{ count(//a)[. = 4] }">
 <filter>{ for $s in //a, $i in (1, 2) return string($s[$i]) }|{ string-join(//a[count(preceding-sibling::a) + 1.5], ",") }|{ count(//a[count(preceding-sibling::a)[. gt 5]]) }</filter>
 <subsequence>{ string-join(subsequence(//a, count(//a) div 2, count(//a) div 2), ",") }</subsequence>
 <number>{ for $a in //a return number($a/@n = "2") }</number>
 <castable>{ xs:string((//a)[1]) castable as xs:integer, xs:string((//b)[1]) castable as xs:integer? }</castable>
 <cast>{ xs:short(count(//a)[. = 4]), for $a in //a return (xs:short($a/@n) + 1, concat("[", xs:short($a/@m), "]")) }</cast>
 <kind>{ for $n in (//a[1], //a[1]/@n) return $n instance of element(*, xs:anyType) }</kind>
 <lang>{ for $a in //a return lang($a/@m, $a) }</lang>
 <param>{ for $i in (2, 9) return local:f((//node())[$i]) }</param>
</out>
