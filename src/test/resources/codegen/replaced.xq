<out>
 <if>{ for $a in //a return if ($a/@n = 2) then "two" else if ($a/@n = 3) then "three" else "other" }</if>
 <rev>{ for $a in reverse(//a) return string($a) }</rev>
 <second>{ string((//a)[2]) }</second>
 <range>{ for $i in 1 to 6 return $i[. = 2 to 4] }</range>
 <tail>{ count((//a)[position() > 1]) }</tail>
</out>
